/*
 * Subclasses FileProvider without changes, inheriting all its URI-sharing behaviour.
 */
package com.quamevo

import androidx.core.content.FileProvider

class AppUpdateFileProvider : FileProvider()
