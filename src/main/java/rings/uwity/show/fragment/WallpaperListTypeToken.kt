/*
 * Keeps the generic ArrayList of WallpaperModel type at runtime for Gson parsing.
 */
package rings.uwity.show.fragment

import com.google.gson.reflect.TypeToken
import rings.uwity.show.entity.WallpaperModel

class WallpaperListTypeToken : TypeToken<ArrayList<WallpaperModel>>()
