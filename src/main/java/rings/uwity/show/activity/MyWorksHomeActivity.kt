package rings.uwity.show.activity

import com.dalravik.bcut.down.R
import kotlinx.android.synthetic.main.activity_my_works_home.*
import org.jetbrains.anko.startActivity
import rings.uwity.show.base.BaseActivity

/**
 * desc: 我的作品
 */
class MyWorksHomeActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_my_works_home

    override fun init() {
        topBar.addLeftBackImageButton().setOnClickListener { finish() }
        topBar.setTitle("我的作品")
        // Each button opens RingWorksListActivity with its own "position" extra. The values are
        // not in button order: ring is 3, show is 0, wp is 1.
        ib_ring.setOnClickListener {
            startActivity<RingWorksListActivity>("position" to 3)
        }
        ib_show.setOnClickListener {
            startActivity<RingWorksListActivity>("position" to 0)
        }
        ib_wp.setOnClickListener {
            startActivity<RingWorksListActivity>("position" to 1)
        }
    }
}
