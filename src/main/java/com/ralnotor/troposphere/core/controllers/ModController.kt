/*
 * Base controller that holds a @Mod-annotated value of type E. refreshMod re-runs configuration
 * loading over the fields that getConfigFields returns, and postDelayed schedules a lambda on the
 * inherited handler.
 */
package com.ralnotor.troposphere.core.controllers

import android.view.View
import com.ralnotor.troposphere.core.BaseController
import com.ralnotor.troposphere.core.NavigationManager
import com.ralnotor.troposphere.interfaces.Mod
import com.ralnotor.troposphere.utils.ConfigUtils
import java.lang.reflect.Field

open class ModController<T : View, E : Any>(
        manager: NavigationManager
) : BaseController<T>(manager) {

    @Mod
    lateinit var mod: E

    override fun getConfigFields(): Array<Field> {
        // javaClass is the runtime class, so for a subclass this returns its parent's declared
        // fields, not the subclass's own.
        val c = javaClass.superclass!!
        return c.declaredFields
    }

    fun refreshMod() {
        ConfigUtils.initConfigValues(this, this, getConfigFields())
    }

    /**
     * Convenience wrapper over Handler.postDelayed
     */
    fun postDelayed(delay: Long, action: () -> Unit) {
        val runnable = Runnable { action() }
        mHandler.postDelayed(runnable, delay)
    }
}
