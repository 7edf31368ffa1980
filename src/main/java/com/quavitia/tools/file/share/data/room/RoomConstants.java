/*
 * Declares an empty final class with no fields or methods.
 */
package com.quavitia.tools.file.share.data.room;

public final class RoomConstants {
}
