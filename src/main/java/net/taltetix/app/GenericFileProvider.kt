/*
 * An empty FileProvider subclass, giving the app its own provider class.
 */
package net.taltetix.app

import androidx.core.content.FileProvider

class GenericFileProvider : FileProvider()
