package com.galvivo;

import androidx.core.content.FileProvider;

/**
 * All behaviour comes from FileProvider; this empty subclass only adds a distinct type.
 */
public final class ApkUpdateFileProvider extends FileProvider {}
