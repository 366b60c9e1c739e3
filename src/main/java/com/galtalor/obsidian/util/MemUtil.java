/*
 * Logs native heap usage in megabytes through the memory log, then requests garbage collection;
 * two getters return the allocated and total native heap in MB.
 */
package com.galtalor.obsidian.util;

import android.os.Debug;

import java.text.DecimalFormat;

public class MemUtil {

	public static void logHeap() {
		// Bytes divided by 1048576 (2^20) give MB, so 3145728 bytes print as 3.00.
		Double allocated = new Double(Debug.getNativeHeapAllocatedSize())/new Double((1048576));
		Double available = new Double(Debug.getNativeHeapSize()/1048576.0);
		Double free = new Double(Debug.getNativeHeapFreeSize()/1048576.0);

		DecimalFormat df = new DecimalFormat(); 
		df.setMaximumFractionDigits(2); 
		df.setMinimumFractionDigits(2);

		Util.logMEM("MEMORY LOG :: HEAP :: Allocated " + df.format(allocated) + "MB of "
				+ df.format(available) + "MB (" + df.format(free) + "MB free). "
				+"Max memory: "+ df.format(new Double((Runtime.getRuntime().maxMemory())/(1024*1024.0)))
				+"MB.");
		// Two collection requests follow the log; the VM may treat them only as hints.
		System.gc();
		System.gc();
	}

	public static Double getAllocatedMemory() {
		return new Double(Debug.getNativeHeapAllocatedSize())/new Double((1048576));
	}

	public static Double getAvailableMemory() {
		return new Double(Debug.getNativeHeapSize()/1048576.0);
	}
}
