package com.melvitro.data;

import com.melvitro.dto.base.holder.DtoHolder;

import java.util.ArrayList;

/**
 * Stand-in for the archive's database flush listener: told of the DTOs of each flush.
 */
public interface DBFlusherListener {

	void dtoHolderFlushed(DtoHolder usedDtoHolder);

	void dtoHolderFlushError(ArrayList listDtoHolders);
}
