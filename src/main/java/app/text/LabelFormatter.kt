package app.text

object LabelFormatter {
    /** The label followed by the value, e.g. "Speed: " and "2 MB/s" give "Speed: 2 MB/s". */
    fun format(label: CharSequence, value: CharSequence): CharSequence = "$label$value"
}
