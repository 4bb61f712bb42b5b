// The shooter: the fish at the bottom, its aim and the perl in flight.
final class Player {
    int anchorX;
    int anchorY;
    int baseX;
    int baseY;
    int minX;
    int maxX;
    int angle;
    int launchAngle;
    int mode;
    int frame;
    int arms;
    int timer;
    int bounces;
    int fixedX;
    int fixedY;
    int x;
    int y;
    int velX;
    int velY;
    int flying;
    int figure;
    int score;
    boolean leftPressed;
    boolean rightPressed;
    boolean firePressed;

    /**
     * Sets the redraw flag on Game.level, so a level must exist before any points are added.
     */
    final void addScore(final int points) {
        score += points;
        Game.level.scoreDirty = true;
    }
}
