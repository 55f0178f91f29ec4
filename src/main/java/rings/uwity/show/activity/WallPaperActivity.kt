/*
 * Hosts two wallpaper fragments in a ViewPager with a tab bar, below a top bar titled "来电壁纸" whose
 * back button closes the screen.
 */
package rings.uwity.show.activity

import android.view.View
import com.dalravik.bcut.down.R
import kotlinx.android.synthetic.main.activity_wall_paper.*
import rings.uwity.show.adapter.ShowPagerAdapter
import rings.uwity.show.base.BaseFragment
import rings.uwity.show.core.CoreActivity
import rings.uwity.show.fragment.DynamicFragment
import rings.uwity.show.fragment.DynamicWallPaperFragment

class WallPaperActivity: CoreActivity() {
    override fun init() {
        topBar.addLeftBackImageButton().setOnClickListener { v: View? -> finish() }
        topBar.setTitle("来电壁纸")

        val fragments: ArrayList<BaseFragment> = ArrayList()
        fragments.add(DynamicFragment())
        fragments.add(DynamicWallPaperFragment())

        val pagerAdapter = ShowPagerAdapter(supportFragmentManager, fragments)
        viewPager.adapter = pagerAdapter
        // Titles match fragments by index, so the order must follow the list: static wallpaper
        // first, dynamic second.
        val titleList = arrayOf("静态壁纸","动态壁纸")
        tl_2.setViewPager(viewPager,titleList)


    }

    override fun getLayoutId(): Int {
        return R.layout.activity_wall_paper
    }
}
