/*
 * Supplies the tutorial carousel with one TutorialPageFragment for each page, built from that
 * page's data. BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes only the fragment currently on
 * screen.
 */
package com.dalverix.typerks.activities

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.dalverix.typerks.fragments.TutorialPageFragment
import com.dalverix.typerks.models.TutorialPage

internal class TutorialPagerAdapter(fm: FragmentManager, private val pages: Array<TutorialPage>) : FragmentPagerAdapter(
        fm,
        FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
) {
    override fun getCount(): Int = pages.size

    override fun getItem(position: Int): Fragment {
        return TutorialPageFragment.newInstance(pages[position])
    }
}
