package rings.uwity.show.entity

/**
 * One frame of a GIF: the picture's path and a name for it.
 */
class GifPicModel(val path: String, val name: String)
