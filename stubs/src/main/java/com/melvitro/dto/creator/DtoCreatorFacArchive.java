package com.melvitro.dto.creator;

/**
 * Stand-in for the archive's DTO creator factory, handed to DtoGroupUtil at start.
 */
public class DtoCreatorFacArchive {
}
