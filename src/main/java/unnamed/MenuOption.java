/*
 * Plain data holder that pairs an int value with a text label.
 */
package unnamed;

public final class MenuOption
{

    public int value;
    public String label;

    public MenuOption()
    {
    }
}
