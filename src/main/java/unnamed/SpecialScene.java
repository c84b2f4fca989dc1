package unnamed;

// The name the screen factory builds the resource text page (code -39) by.
public class SpecialScene extends SettingsScreen
{
    public SpecialScene(int mode, int number) {
        // mode and number go to SettingsScreen unchanged.
        super(mode, number);
    }
}
