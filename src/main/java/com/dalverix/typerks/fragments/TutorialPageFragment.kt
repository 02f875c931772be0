/*
 * Shows one tutorial page. newInstance puts the TutorialPage into the fragment arguments as a
 * Serializable, and onCreate reads it back. onCreateView then binds it through a
 * TutorialPageViewModel and sets asset fonts on the heading, description and disclaimer views.
 * Keeping the page in arguments lets it be restored when the system recreates the fragment.
 */
package com.dalverix.typerks.fragments

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.dalverix.typerks.databinding.FragmentTutorialPageBinding
import com.dalverix.typerks.models.TutorialPage
import com.dalverix.typerks.viewmodels.TutorialPageViewModel

/**
 * The argument key of the page, written by newInstance and read in onCreate.
 */
private const val ARG_PAGE = "page"

class TutorialPageFragment : Fragment() {

    private var page: TutorialPage? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The safe cast gives null when the argument is missing or of another type, and then no
        // model is bound.
        page = arguments?.getSerializable(ARG_PAGE) as? TutorialPage
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container.
        val binding: FragmentTutorialPageBinding = FragmentTutorialPageBinding
            .inflate(
                inflater,
                container,
                false
            )

        page?.let {
            binding.model = TutorialPageViewModel(it)
        }

        // Each view creation loads the fonts from assets again; the Regular font is loaded twice.
        val assets = requireContext().assets
        binding.let {
            it.heading.typeface = Typeface.createFromAsset(assets, "fonts/Bozon-DemiBold.otf")
            it.description.typeface = Typeface.createFromAsset(assets, "fonts/Bozon-Regular.otf")
            it.disclaimer.typeface = Typeface.createFromAsset(assets, "fonts/Bozon-Regular.otf")
        }

        return binding.root
    }

    companion object {
        @JvmStatic
        fun newInstance(page: TutorialPage) =
            TutorialPageFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_PAGE, page)
                }
            }
    }
}
