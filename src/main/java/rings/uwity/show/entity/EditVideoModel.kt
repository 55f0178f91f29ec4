package rings.uwity.show.entity

/**
 * One clip of the append panel: its file, the kept range in milliseconds and whether it must be cut.
 */
class EditVideoModel {
    var path: String = ""
    var startTime: Long = 0
    var endTime: Long = 0
    var needCrop = false
}
