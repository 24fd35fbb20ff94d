Take the pickups! The counter at the top shows how many are left to take on this level, and each one scores 10 points. 
 Move with the arrows or 2 4 6 8, and go diagonally with 1 3 7 9. Blocks and the edges of the field stop you. 
 Every pickup you take wakes another enemy. Enemies walk straight on and turn back at blocks and edges. If one touches you, you lose a life and the level starts again. With no lives left the game is over. 
 Now and then a bonus appears. Take it for 30 points and a short power: freeze stops the enemies, invincible lets you knock enemies away for 40 points each, double points makes a pickup worth 20 and speed makes you faster. 
 Every third level gives you a life back if you have lost one. 
 The left soft key pauses the game. From the pause menu you can restart, change the options or save and quit. Continue in the main menu goes on from the saved game. 
 The gallery shows the picture of every level you have passed. Pass all 8 levels to win.