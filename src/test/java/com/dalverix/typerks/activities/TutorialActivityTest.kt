/*
 * Robolectric tests of TutorialActivity, built from the tutorial pages in the app's own
 * layout.json asset. startTutorial decodes those pages with Gson, passes them along with the
 * sign-in and create-account URLs as extras, and sets the activity up. The tests move the pager
 * with its buttons and directly. They read the current page from pager.currentItem (0-based) and
 * from the nav dots (1-based), and idle the main looper after each change so the listeners run
 * before the checks.
 */
package com.dalverix.typerks.activities

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import com.dalverix.typerks.R
import com.dalverix.typerks.models.UIContainer
import com.dalverix.typerks.views.CarouselView
import com.dalverix.typerks.views.NavigationView
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class TutorialActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun startTutorial(): TutorialActivity {
        // Using the shipped asset ties the counts and headings below to it: three pages, with
        // "Offers near you" first.
        val pages = Gson().fromJson(app.assets.open("layout.json").reader(), UIContainer::class.java).tutorialPages
        val intent = Intent(app, TutorialActivity::class.java)
            .putExtra("pages", pages)
            .putExtra("signInUrl", "http://localhost:8089/mobile/sign-in")
            .putExtra("createAccountUrl", "http://localhost:8089/mobile/create-account")
        return Robolectric.buildActivity(TutorialActivity::class.java, intent).setup().get()
    }

    /**
     * Returns the 1-based position of the dot whose background has nav_dot_current's constant
     * state; pager index 1 gives 2. single throws unless exactly one dot matches, so this also
     * checks that only one dot is marked.
     */
    private fun TutorialActivity.currentDot(): Int {
        val dots = findViewById<LinearLayout>(R.id.nav_dots)
        val current = resources.getDrawable(R.drawable.nav_dot_current, theme).constantState
        return (0 until dots.childCount).single { dots.getChildAt(it).background.constantState == current } + 1
    }

    @Test
    fun buttonsAndSwipesChangeThePageUntilTheLastShowsCreateAccount() {
        val tutorial = startTutorial()
        val pager = tutorial.findViewById<CarouselView>(R.id.pager)
        val back = tutorial.findViewById<ImageButton>(R.id.back_button)
        // The navigation view is found as the back button's grandparent, which depends on how the
        // layout is nested.
        val navigation = back.parent.parent as NavigationView
        val createAccount = tutorial.findViewById<Button>(R.id.create_account_button)

        assertEquals(3, tutorial.findViewById<LinearLayout>(R.id.nav_dots).childCount)
        assertEquals(1, tutorial.currentDot())
        // On the first page, back is disabled, and clicking it leaves the pager at index 0.
        assertFalse(back.isEnabled)
        back.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(0, pager.currentItem)

        tutorial.findViewById<ImageButton>(R.id.next_button).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(1, pager.currentItem)
        assertEquals(2, tutorial.currentDot())
        assertTrue(back.isEnabled)
        assertEquals(View.GONE, createAccount.visibility)

        // Setting currentItem directly works like a swipe: the page-change handling still runs.
        pager.currentItem = 2
        ShadowLooper.idleMainLooper()
        assertEquals(3, tutorial.currentDot())
        // On the last page, index 2, the navigation is hidden and create-account is shown instead.
        assertEquals(View.GONE, navigation.visibility)
        assertEquals(View.VISIBLE, createAccount.visibility)

        // performClick still runs the listener while the button's container is GONE. Going back to
        // index 1 shows the navigation again.
        back.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(1, pager.currentItem)
        assertEquals(View.VISIBLE, navigation.visibility)
    }

    @Test
    fun pagesShowTheirTextsAndSignInOpensWebActivity() {
        val tutorial = startTutorial()
        // Idling lets the pager create its first page, so the heading view exists before it is
        // looked up.
        ShadowLooper.idleMainLooper()
        val heading = tutorial.findViewById<TextView>(R.id.heading)
        assertEquals("Offers near you", heading.text.toString())

        // Sign-in opens WebActivity with the signInUrl extra as its "url" and finishes the
        // tutorial.
        tutorial.findViewById<Button>(R.id.sign_in_button).performClick()

        val next = shadowOf(tutorial).nextStartedActivity
        assertEquals(WebActivity::class.java.name, next.component?.className)
        assertEquals("http://localhost:8089/mobile/sign-in", next.getStringExtra("url"))
        assertTrue(tutorial.isFinishing)
    }
}
