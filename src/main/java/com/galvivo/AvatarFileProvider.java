package com.galvivo;

import androidx.core.content.FileProvider;

/**
 * This empty subclass also inherits everything from FileProvider and only adds a distinct
 * type.
 */
public final class AvatarFileProvider extends FileProvider {}
