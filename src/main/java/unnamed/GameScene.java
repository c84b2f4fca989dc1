package unnamed;

public class GameScene extends GameScreen {
   private GameMenu player;
   private GameMenu enemy;

   public GameScene() {
      super(15, 655380, 7, (byte)0);
   }

   public final void load() {
      super.load();
      // Node 6 is the player menu and node 4 the enemy; runState relies on both being loaded here.
      this.player = (GameMenu)ActionProcessor.nodeAt(6, this.view);
      this.enemy = (GameMenu)ActionProcessor.nodeAt(4, this.view);
      // the topic cards are the list the screen's keys go to (left and right turn the topic; what
      // they leave, up and down, goes to the screen, which scrolls the text)
      this.host = (ListBox)this.player;
   }

   public final void runState() {
      super.runState();
      this.player.load(this.progressBar);
      this.enemy.load(this.caption);
      // the help screen sets neither a progress bar nor a caption (both null, so the two loads
      // above only take the lists off): the cards and the text show in the layout's root, which
      // super.runState put into the panel
      this.player.load(this.rootNode);
      this.enemy.load(this.rootNode);
      ActionProcessor.layoutCards(this.player, 0);
      CityFileWriter.selectAt((short)7, (short)0, this.player);
      Font font = (Font)ActionProcessor.nodeAt(7, this.view);
      CityFileWriter.layoutText(this.enemy, font);
      GameMenu enemy = this.enemy;
      ActionProcessor.prepareScreen(this);
      this.pursuit = new Pursuit(enemy, this.countdown);
   }

   public final boolean handleEvent(Block t, int code, int value) {
      boolean handled = false;
      GameMenu enemy = this.enemy;
      // Code -127 with value 1 on a hit element reloads the enemy text from font node selected +
      // 7.
      if(code == -127) {
         Element element = (Element)t;
         int selected = this.player.selectedIndex;
         if(ActionProcessor.isHit(element, this.player) && value == 1) {
            if(this.pursuit != null) {
               ActionProcessor.retargetPursuit(this.pursuit, CityFileWriter.gameState.currentScreen.label);
            }

            Font font = (Font)ActionProcessor.nodeAt(selected + 7, this.view);
            CityFileWriter.layoutText(this.enemy, font);
            handled = true;
         } else {
            handled = false;
         }
      } else if(code == -125 && value == 1) {
         if(t == enemy.firstOption) {
            ActionProcessor.collapseSpacing(enemy, false);
         } else if(t == enemy.secondOption) {
            ActionProcessor.collapseSpacing(enemy, true);
         }
      }

      // Code -125 is never passed to the enemy; unhandled events fall through to the base screen.
      return handled || code != -125 && this.enemy != null && this.enemy.handleCommand(t, code, value) || super.handleEvent(t, code, value);
   }

   public final void exit() {
      super.exit();
      this.player.release();
      // Marks the flag table dirty so it is rewritten after the player is released.
      ActionProcessor.getFlagTable().dirty = true;
   }
}
