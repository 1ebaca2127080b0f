package unnamed;

/**
 * Switches screens on the game: select shows a screen by id and keeps the one before it,
 * setHandler makes a scene current.
 */
public final class CommandDispatcher {

    private static CommandDispatcher instance;
    private GameMain game;
    /** Id of the screen selected last and of the one before it. */
    public int current;
    public int previous;

    /** The first call with a game keeps it; later calls may pass null. */
    public static CommandDispatcher getInstance(GameMain g) {
        if (instance == null) {
            instance = new CommandDispatcher();
        }
        if (g != null) {
            instance.game = g;
        }
        return instance;
    }

    public void select(int id) {
        previous = current;
        current = id;
        game.setScreen(id);
    }

    public void setHandler(Scene scene) {
        game.setScene(scene);
    }
}
