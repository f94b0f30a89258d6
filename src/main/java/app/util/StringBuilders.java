package app.util;

// Starts the URL builders of the grid adapters
public class StringBuilders
{
   public static StringBuilder startWith(String start)
   {
      return new StringBuilder(start);
   }
}
