/*
 * Holds a constant array of four Label tips, each built from an index and a display text. It also
 * holds a begun flag, set during interface initialization from begin, which returns true.
 */
package unnamed;

public abstract interface Tips
{

    public static final Label tips[] = {
        new Label(0, "<ADJUST CENTER>Whenever You see this: <Image tooltip> press '*' to read a tip"), new Label(1, "<ADJUST CENTER>Please enter Your username and password or sign up if you are a new user."), new Label(2, "<ADJUST CENTER>User registration. Please type yuor login, password and e-mail address"), new Label(3, "<ADJUST CENTER>I-Citizen recommendation. To let Your friend know about i-Citizen enter her mobile phone number.")
    };
    public static final boolean begun = begin();

    static boolean begin()
    {
        int values[] = {
            62, 62, 31, 20, 15, 12, 10
        };
        return true;
    }

}
