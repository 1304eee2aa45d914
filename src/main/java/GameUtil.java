/** The name under which the field code calls Engine's static services. */
public class GameUtil extends Engine {
}
