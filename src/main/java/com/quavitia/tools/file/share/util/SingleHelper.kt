/*
 * Lazily creates one shared instance from a creator that takes an argument, using double-checked
 * locking. The argument is used only for the first creation. destroy clears the instance, so the
 * next getInstance builds a new one.
 */
package com.quavitia.tools.file.share.util

open class SingleHelper<T:Any,A:Any>(creator:(A)->T) {

    private var creator:((A)->T)? = creator

    /**
     * Volatile so the unlocked read in getInstance sees a fully built instance published by
     * another thread.
     */
    @Volatile
    private var instance:T?=null

    fun destroy(){
        instance = null
    }


    /**
     * 获取一个单例实例
     * @param holder A
     * @return T
     */
    fun getInstance(holder:A):T {
        val current = instance
        if (current!=null){
            return current
        }
        synchronized(this){
            var created = instance
            if (created == null){
                created = creator!!.invoke(holder)
                instance = created
            }
            return created
        }
    }

}
