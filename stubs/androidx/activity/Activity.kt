// Stand-ins for three minified androidx.activity classes the app calls (the served androidx.activity
// has them under other names): r_2 an owner whose lifecycle takes observers (a), m0_2 a back-press
// callback, g_2 the observer tying the callback to its owner.
package androidx.activity

class r_2 {
    val lifecycle = Lifecycle()

    class Lifecycle {
        val observers = ArrayList<Any>()
        fun a(observer: Any) { observers.add(observer) }
    }
}

open class m0_2

class g_2(val kind: Int, val callback: m0_2, val owner: r_2)
