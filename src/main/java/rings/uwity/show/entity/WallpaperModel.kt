package rings.uwity.show.entity

/**
 * One group of the bundled wallpapers (assets json/Wallpaper.json): its name and image URLs.
 */
class WallpaperModel {
    var name: String = ""
    var data: List<String> = emptyList()
}
