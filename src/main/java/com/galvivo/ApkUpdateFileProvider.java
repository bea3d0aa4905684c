package com.galvivo;

import provider.BaseFileProvider;

/**
 * All behaviour comes from BaseFileProvider; this empty subclass only adds a distinct type.
 */
public final class ApkUpdateFileProvider extends BaseFileProvider {}
