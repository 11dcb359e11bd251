public class UnitManager {
    static Object activePath;

    int findPath(int unit, int goalX, int goalY, int mode) { throw new IllegalStateException("issue 5"); }
    static void detach(int unit) { throw new IllegalStateException("issue 5"); }
    static void attach(int unit, int x, int y) { throw new IllegalStateException("issue 5"); }
}
