package com.melvitro.dto.base;

/**
 * Stand-in for the archive's base of all data transfer objects.
 */
public abstract class DtoBase {
}
