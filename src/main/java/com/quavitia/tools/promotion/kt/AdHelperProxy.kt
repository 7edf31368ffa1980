/*
 * Declares an empty class with no members or behavior.
 */
package com.quavitia.tools.promotion.kt

class AdHelperProxy
