/*
 * An empty holder object with no members.
 */
package com.quavitia.tools.file.share.service

object ServiceHelper
