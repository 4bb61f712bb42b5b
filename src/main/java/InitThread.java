/**
 * Runs GameEngine preparation on a separate thread, then calls update and sets state 2.
 */
final class InitThread extends Thread {
    private final GameEngine owner;

    InitThread(GameEngine owner) {
        this.owner = owner;
    }

    public final void run() {
        GameEngine.prepare(owner);
        owner.update();
        GameEngine.setState(owner, 2);
    }
}
