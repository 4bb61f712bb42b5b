/**
 * Submits the owner's name and value text off the calling thread, reporting progress through
 * numeric engine states. A zero submit result stores both strings at the current category and
 * slot, then commits that slot, setting its flag only when commit also returns zero.
 */
final class SaveThread extends Thread {
    private final GameEngine owner;

    SaveThread(GameEngine owner) {
        this.owner = owner;
    }

    public final void run() {
        GameEngine.setState(owner, 3);
        int result;
        if ((result = GameEngine.submit(owner, GameEngine.getNameText(owner).toString(), GameEngine.getValueText(owner).toString())) == 0) {
            GameEngine.setState(owner, 5);
            GameEngine.getNames(owner)[owner.category][GameEngine.getSlot(owner)] = GameEngine.getNameText(owner).toString();
            GameEngine.getValues(owner)[owner.category][GameEngine.getSlot(owner)] = GameEngine.getValueText(owner).toString();
            if ((result = GameEngine.commit(owner, GameEngine.getSlot(owner))) == 0) {
                GameEngine.getFlags(owner)[owner.category][GameEngine.getSlot(owner)] = true;
            }
            owner.update();
            if (result == 0) {
                GameEngine.setState(owner, 2);
            }
        }
        // Result comes from commit when submit returned zero, so a failure from either call
        // reaches these branches.
        if (result > 0) {
            GameEngine.setState(owner, 7);
            return;
        }
        if (result < 0) {
            GameEngine.setState(owner, 6);
        }
    }
}
