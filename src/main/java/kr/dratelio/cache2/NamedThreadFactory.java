/*
 * Names each new thread inflikr-<name>- followed by a per-factory count from 1 padded to two
 * digits, e.g. the third thread of factory disk is inflikr-disk-03. The DecimalFormat is kept per
 * thread, as DecimalFormat is not thread-safe.
 */
package kr.dratelio.cache2;

import java.text.DecimalFormat;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {
    private static ThreadLocal<DecimalFormat> decimalFormat=new ThreadLocal<DecimalFormat>();
    private AtomicInteger threadCount;
    private String namePrefix="";

    public NamedThreadFactory(String name) {
        this.namePrefix="inflikr-"+name+"-";
        threadCount=new AtomicInteger(0);
    }
    
	@Override
	public Thread newThread(Runnable r) {
	    if(decimalFormat.get()==null)
	        decimalFormat.set(new DecimalFormat("00"));
		return new Thread(r, namePrefix + decimalFormat.get().format(threadCount.incrementAndGet()));
	}

}
