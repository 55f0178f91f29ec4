package rings.uwity.show.activity

import com.dalravik.bcut.down.R
import kotlinx.android.synthetic.main.activity_my_works_home.*
import org.jetbrains.anko.startActivity
import rings.uwity.show.base.BaseActivity
import rings.uwity.show.entity.RecordModel

/**
 * desc: 我的作品
 */
class MyWorksHomeActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_my_works_home

    override fun init() {
        topBar.addLeftBackImageButton().setOnClickListener { finish() }
        topBar.setTitle("我的作品")
        // Each button opens RingWorksListActivity with its own "position" extra. The values are
        // not in button order: ring is AUDIO, show is VIDEO, wp is PIC.
        ib_ring.setOnClickListener {
            startActivity<RingWorksListActivity>("position" to RecordModel.AUDIO)
        }
        ib_show.setOnClickListener {
            startActivity<RingWorksListActivity>("position" to RecordModel.VIDEO)
        }
        ib_wp.setOnClickListener {
            startActivity<RingWorksListActivity>("position" to RecordModel.PIC)
        }
    }
}
