package app.engine

import app.suppression.SuppressionEngine
import java.io.Serializable

abstract class Engine {

    /**
     * Resolves [value] to another [Int] value
     */
    abstract fun resolve(value: Int): Int

    /**
     * Default engine, which forwards every call to the engine created by [SuppressionEngine]
     */
    companion object DefaultEngine : Engine(), Serializable {

        /**
         * Created once when the companion initializes; every resolve call delegates to this single
         * instance.
         */
        private val instance: Engine = SuppressionEngine.instance.create()

        override fun resolve(value: Int): Int {
            return instance.resolve(value)
        }
    }

}
