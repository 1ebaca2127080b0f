/*
 * Plain data holder: label and url strings with three int fields.
 */
package unnamed;

public final class Record
{

    public String label;
    public String url;
    public int priority;
    public int count;
    public int index;

    public Record()
    {
    }
}
