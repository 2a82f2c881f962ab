package com.taldebex.dbgw;

import java.security.SecureRandom;

public class RandomString
{
  // Letters and digits only: a quote, CR or LF would break the client's login line.
  private static final String chars =
    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
  private static final SecureRandom random = new SecureRandom();

  private String value;

  public RandomString(int length)
  {
    StringBuffer sb = new StringBuffer(length);

    for (int i = 0; i < length; i++)
      sb.append(chars.charAt(random.nextInt(chars.length())));
    value = sb.toString();
  }

  public String getString()
  {
    return value;
  }
}
