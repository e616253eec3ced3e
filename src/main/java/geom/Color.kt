package geom

data class Color(val r: Float, val g: Float, val b: Float, val a: Float)
