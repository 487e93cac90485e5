// Stands for the UI library's screen density: pixels per density-independent pixel.
package J0

class b_2(val density: Float)
