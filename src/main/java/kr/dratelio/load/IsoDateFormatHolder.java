/*
 * Gives each thread its own yyyy-MM-dd SimpleDateFormat, because that class is not thread-safe.
 */
package kr.dratelio.load;

import java.text.SimpleDateFormat;

final class IsoDateFormatHolder extends ThreadLocal<SimpleDateFormat> {
    @Override protected synchronized SimpleDateFormat initialValue() 
    {return new SimpleDateFormat("yyyy-MM-dd");}
  }
