/*
 * Shows the tutorial carousel using the pages, sign-in URL and create-account URL that
 * SplashActivity puts in its intent. The pages feed both a TutorialViewModel, bound to the layout
 * as BR.model, and a TutorialPagerAdapter on the CarouselView. A page-change listener keeps the
 * model's current page in step with the carousel.
 */
package com.dalverix.typerks.activities

import android.graphics.Typeface
import android.os.Bundle
import android.widget.Button

import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.viewpager.widget.ViewPager

import com.dalverix.typerks.BR
import com.dalverix.typerks.R
import com.dalverix.typerks.databinding.ActivityTutorialBinding
import com.dalverix.typerks.models.TutorialPage
import com.dalverix.typerks.util.AppLifecycleObserver
import com.dalverix.typerks.viewmodels.TutorialViewModel
import com.dalverix.typerks.views.CarouselView

class TutorialActivity : BaseActivity() {

    private var model : TutorialViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding: ActivityTutorialBinding = DataBindingUtil.setContentView(
                this, R.layout.activity_tutorial
        )

        // The Serializable extra comes back as Array<*>, so each element is cast into a new typed
        // array; an element that is not a TutorialPage throws ClassCastException.
        val serializedPages = this.intent.getSerializableExtra("pages") as Array<*>
        val pages : Array<TutorialPage> = Array(serializedPages.size) {
            serializedPages[it] as TutorialPage
        }
        val signInUrl = this.intent.getStringExtra("signInUrl")
        val createAccountUrl = this.intent.getStringExtra("createAccountUrl")

        // If either URL extra is missing, the model stays null: the binding receives null, and
        // model?.run skips page updates.
        if (signInUrl != null && createAccountUrl != null) {
            model = TutorialViewModel(pages, signInUrl, createAccountUrl)
        }

        binding.setVariable(BR.model, model)

        val carousel : CarouselView = findViewById<CarouselView>(R.id.pager)
        carousel.setAdapter(TutorialPagerAdapter(supportFragmentManager, pages))

        carousel.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                model?.run {
                    // ViewPager positions start at zero while the model's page count starts at
                    // one, so position 0 becomes page 1.
                    this.setCurrentPage(position + 1)

                }
            }
        })

        // Both buttons get the same bold font, loaded once from assets.
        val boldFont = Typeface.createFromAsset(this.assets, "fonts/Bozon-Bold.otf")
        findViewById<Button>(R.id.sign_in_button).typeface = boldFont
        findViewById<Button>(R.id.create_account_button).typeface = boldFont

        val lifecycleObserver = AppLifecycleObserver.INSTANCE
        // Every creation adds the same observer, so the process lifecycle holds it once.
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
    }
}
