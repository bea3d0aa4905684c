package com.galvivo;

import provider.BaseFileProvider;

/**
 * This empty subclass also inherits everything from BaseFileProvider and only adds a distinct
 * type.
 */
public final class AvatarFileProvider extends BaseFileProvider {}
