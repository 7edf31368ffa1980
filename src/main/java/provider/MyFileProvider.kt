package provider

import androidx.core.content.FileProvider

/**
 * 使用FileProvider类与其他程序共享文件
 */
class MyFileProvider : FileProvider() {
}
