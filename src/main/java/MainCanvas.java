/** The name under which the field code reads Engine's key state. */
public class MainCanvas extends Engine {
}
