package unnamed;

/**
 * A spawn point of a level, as LevelLoader reads it. Byte fields limit each value to -128..127.
 */
public final class MarkupTag
{
   /** Id of the map the spawn lies on. */
   public byte top;
   /** Cell row of the spawn on that map. */
   public byte bottom;
   /** Id of the spawn; the ends of a Link refer to it. */
   public byte left;
   /** Cell column of the spawn on that map. */
   public byte right;
   /** Name of the spawn, e.g. "Game", "IQuiz", "MediaPlayer" or "Pong". */
   public String text;
}
