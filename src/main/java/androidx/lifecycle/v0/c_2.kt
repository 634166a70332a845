/*
 * Collects one view-model initializer per class passed to a and turns the list into a view-model
 * factory; b copies the current list, so register every class before calling b.
 */
package androidx.lifecycle.v0

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras as a
import androidx.lifecycle.viewmodel.InitializerViewModelFactory as b_2
import androidx.lifecycle.viewmodel.ViewModelInitializer as f_2
import kotlin.reflect.KClass

class c_2 {
    private val a_4 = mutableListOf<f_2<*>>()

    fun <T : ViewModel> a(clazz: KClass<T>, initializer: a.() -> T) {
        a_4 += f_2(clazz.java, initializer)
    }

    fun b(): ViewModelProvider.Factory {
        return b_2(*a_4.toTypedArray())
    }
}
