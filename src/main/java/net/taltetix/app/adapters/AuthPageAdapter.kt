/*
 * Supplies the pages of a tabbed login, registration and reset pager, building a new fragment each
 * time a page is asked for, with the page count fixed by the constructor.
 */
package net.taltetix.app.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import net.taltetix.app.fragments.LoginFragment
import net.taltetix.app.fragments.RegisterFragment
import net.taltetix.app.fragments.ResetFragment

class AuthPageAdapter(fm: FragmentManager, private var tabCount: Int) : FragmentStatePagerAdapter(fm) {

    /**
     * Any position past 2 also gets a login page.
     */
    override fun getItem(position: Int): Fragment = when (position) {
        0 -> LoginFragment()
        1 -> RegisterFragment()
        2 -> ResetFragment()
        else -> LoginFragment()

    }

    override fun getCount(): Int = tabCount
}
