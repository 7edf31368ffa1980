/*
 * Holds three integer ids that anyone can read but only the class itself can set.
 */
package com.quavitia.tools.file.share.data.room.dao

class Temporary {
    var id: Int = 0
        private set
    var imageId: Int = 0
        private set
    var documentId: Int = 0
        private set
}
