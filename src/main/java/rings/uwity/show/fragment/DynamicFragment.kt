/*
 * Shows the bundled wallpaper images in a three-column grid. initViews reads json/Wallpaper.json
 * from assets, parses it into WallpaperModel entries, flattens every entry's data strings into one
 * list in mixed order, and gives that list to the adapter. A tap opens ShowActivity with the
 * adapter's whole list and the tapped position.
 */
package rings.uwity.show.fragment

import androidx.recyclerview.widget.GridLayoutManager
import com.dalravik.bcut.down.R
import com.google.gson.Gson
import kotlin.random.Random
import kotlinx.android.synthetic.main.fragment_dynamic.*
import org.jetbrains.anko.startActivity
import rings.uwity.show.activity.ShowActivity
import rings.uwity.show.adapter.WallpaperAdapter
import rings.uwity.show.base.BaseFragment
import rings.uwity.show.entity.WallpaperModel
import rings.uwity.show.util.AssetUtil

class DynamicFragment : BaseFragment() {
    override fun getLayoutId(): Int {
        return R.layout.fragment_dynamic
    }

    override fun initViews() {
        val wallpaperAdapter = WallpaperAdapter()
        wallpaperAdapter.setOnItemClickListener { adapter, view, position ->
            val data = wallpaperAdapter.data
            requireActivity().startActivity<ShowActivity>("data" to data, "position" to position)
        }
        rv_dynamic.layoutManager = GridLayoutManager(context, 3)
        rv_dynamic.adapter = wallpaperAdapter

        val json = AssetUtil.readAsset("json/Wallpaper.json")
        val jsonArray: ArrayList<WallpaperModel> =
            Gson().fromJson(json, WallpaperListTypeToken().type)

        val images = ArrayList<String>()
        for (model in jsonArray) {
            for (image in model.data) {
                if (images.isEmpty()) {
                    images.add(image)
                } else {
                    // Each image after the first goes in at a random index from 0 to size minus
                    // one, so with [a] the image b must land at index 0, giving [b, a].
                    images.add(Random.nextInt(images.size), image)
                }
            }
        }
        wallpaperAdapter.setList(images)
    }
}
