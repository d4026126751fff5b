package workconfig

object WorkConstants {
    @JvmField
    val logTag = "WM-ConstraintTrkngWrkr"
}
