import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Paints the game screen, HUD, briefing and loading screen. Touch areas are also tested while
 * painting and fire performAction, so moving a draw call also changes when its input is handled.
 */
public final class GameCanvas extends BaseCanvas implements Runnable {
    static int screenHeight;
    static int screenWidth;
    int extraCloud;
    int farObjectShown;
    int[] arrowPushed;
    int arrowBounce;
    int arrowBounceRest;
    byte[][] groundLayer;
    byte[][] upperLayer;
    Image statusPanel;
    int viewWidthFixed;
    int scrollX;
    int scrollY;
    int skyParallax;
    int collected;
    int required;
    static int levelIndex;
    static long frameMillis;
    int blinkCounter;
    int barFlash;
    int barGlow;
    boolean actionPending;
    public static GameCanvas instance;
    public static byte difficulty;
    TextFont font;
    String[][] menuLabels;
    Image skyImage;
    boolean mapOpen;
    Image[] arrowImages;
    byte[] arrowFrames;
    Image[] buttonImages;
    byte[] buttonFrames;
    Image[] iconImages;
    byte[] iconFrames;
    Image[] hudImages;
    byte[] hudFrames;
    byte[] hudLayout;
    boolean altHud;
    int scrollCount;
    int scrollTime;
    int pendingAction;
    String[][] stageNames;
    byte[] loadingFrames;
    int runnerFrame;
    Image[] loadingImages;
    int[] hillOffsets;
    int[] cloudOffsetsX;
    int[] cloudOffsetsY;
    static int progress;
    int runnerX;
    TextBox storyText;
    int mapCols;
    boolean dialogOpen;
    byte multiMode;
    int lives;
    boolean dragging;
    int lastPointerX;
    int lastPointerY;
    Unit player;
    int playerKind;
    Unit partner;
    int partnerCollected;
    int partnerTimer;
    int partnerKind;
    int playerTimer;
    static boolean pointerDown;
    static boolean pointerPressed;
    int lastCollected;
    int buttonSlideTarget;
    int buttonSlide;
    boolean briefingShown;
    Image briefingImage;
    public static boolean touchEnabled;
    boolean lastDialogOpen;
    static int pointerX;
    static int pointerY;

    public final void paintGame(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (drawBriefing(graphics)) {
            return;
        }
        storyText.topLine = 0;
        int unusedX = 0;
        // With a dialog or the map open, the corner button slides off to the right. With buttonW =
        // 40 the target is 40 + 10 + 1 = 51, so buttonX = screenWidth - 40 + 51 - 10 = screenWidth
        // + 1, just past the edge.
        if (!dialogOpen && !mapOpen) {
            buttonSlideTarget = 0;
        } else {
            buttonSlideTarget = frameValue(hudFrames, 6, 2);
            buttonSlideTarget += (buttonSlideTarget >> 2) + 1;
        }
        int unusedY = 0;
        int minSide = screenHeight;
        if (screenWidth < minSide) {
            minSide = screenWidth;
        }
        int unusedSize;
        // Touch areas are never smaller than an eighth of the shorter screen side. On 240x320 that
        // is 30 pixels.
        int minButton = unusedSize = minSide >> 3;
        if (touchEnabled && !dialogOpen) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            int touchW = frameValue(hudFrames, 6, 2) * 3 / 2;
            int touchH = frameValue(hudFrames, 6, 3) * 3 / 2;
            int buttonW = frameValue(hudFrames, 6, 2);
            int buttonH = frameValue(hudFrames, 6, 3);
            if (touchW < minButton) {
                touchW = minButton;
            }
            if (touchH < minButton) {
                touchH = minButton;
            }
            // The touch area is the drawn button grown to 1.5x (at least minButton) and centred on
            // it. It is placed from the unslid position.
            int touchX = screenWidth - buttonW - (touchW - buttonW >> 1) - (buttonW >> 2);
            int touchY = screenHeight - 1 - buttonH - (touchH - buttonH >> 1) - (buttonH >> 2);
            if (touchEnabled && !dialogOpen) {
                if (isPointerIn(touchX, touchY, touchW, touchH)) {
                    clearPointer();
                }
                if (isTapIn(touchX, touchY, touchW, touchH)) {
                    clearPointer();
                    pendingAction = 35;
                    performAction(35);
                    actionPending = true;
                    releaseKeys();
                }
            }
            int menuW = frameValue(buttonFrames, 1, 2);
            int menuH = frameValue(buttonFrames, 1, 3);
            int menuX = (menuW >> 1) + (menuW >> 2);
            int menuY = screenHeight - ((menuH >> 1) + (menuH >> 2));
            int menuTouchW = menuW * 3 >> 1;
            int menuTouchH = menuH * 3 >> 1;
            if (touchEnabled && !dialogOpen) {
                if (isPointerIn(menuX - (menuTouchW >> 1), menuY - (menuTouchH >> 1), menuTouchW, menuTouchH)) {
                    clearPointer();
                }
                if (isTapIn(menuX - (menuTouchW >> 1), menuY - (menuTouchH >> 1), menuTouchW, menuTouchH)) {
                    pendingAction = 42;
                    performAction(42);
                    actionPending = true;
                    releaseKeys();
                    clearPointer();
                }
            }
        }
        // A fresh press first resyncs the last pointer position, so the first drag frame moves
        // nothing.
        if (dragging) {
            if (pointerDown) {
                if (pointerPressed) {
                    lastPointerY = pointerY;
                    lastPointerX = pointerX;
                }
                // Deltas are negated so the view follows the finger. Scroll values run 16 per
                // pixel: a drag of 5 pixels to the right lowers scrollX by 80.
                int deltaY = -(pointerY - lastPointerY);
                lastPointerY = pointerY;
                int deltaX = -(pointerX - lastPointerX);
                lastPointerX = pointerX;
                scrollX += deltaX << 4;
                scrollY += deltaY << 4;
            }
            clampScroll();
        }
        // Order matters. The ground layer and upper values 76-90 go under the units, while upper
        // values 75-76 are painted last of the map so they cover units, items and effects.
        drawLayer(graphics, groundLayer, 0, 75);
        drawLayer(graphics, upperLayer, 76, 90);
        drawObjects(graphics);
        if (multiMode == 0) {
            drawUnit(graphics, player, true, playerTimer, playerKind);
        } else {
            drawUnit(graphics, player, true, playerTimer, playerKind);
            drawUnit(graphics, partner, false, partnerTimer, partnerKind);
        }
        drawItems(graphics);
        drawEffects(graphics);
        drawLayer(graphics, upperLayer, 75, 76);
        paintHud(graphics);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int buttonW = frameValue(hudFrames, 6, 2);
        int buttonH = frameValue(hudFrames, 6, 3);
        int buttonX = screenWidth - buttonW + buttonSlide - (buttonW >> 2);
        int buttonY = screenHeight - 1 - buttonH - (buttonH >> 2);
        drawFrame(graphics, hudImages, hudFrames, buttonX, buttonY, 6, 20);
        // slide the corner button a quarter of its width per frame towards its target
        if (buttonSlideTarget != buttonSlide) {
            int step = frameValue(hudFrames, 6, 2) >> 2;
            if (buttonSlide < buttonSlideTarget) {
                buttonSlide += step;
                if (buttonSlide > buttonSlideTarget) {
                    buttonSlide = buttonSlideTarget;
                }
            }
            if (buttonSlide > buttonSlideTarget) {
                buttonSlide -= step;
                if (buttonSlide < buttonSlideTarget) {
                    buttonSlide = buttonSlideTarget;
                }
            }
        }
        drawPopups(graphics);
        // Text only advances on frames where the dialog state matches lastDialogOpen. revealed is
        // held to at most one past topLine, which is reset to 0 above.
        if (lastDialogOpen == dialogOpen && storyText.text != null && (storyText.flags & 8) > 0) {
            storyText.revealed++;
            if (storyText.revealed - storyText.topLine > 1) {
                storyText.revealed = storyText.topLine + 1;
            }
        }
    }

    private void paintHud(Graphics graphics) {
        if (skyImage != null) {
            int unusedX = 0;
            int width;
            // The sky moves by its full width as scrollX goes from 0 to the map width minus the
            // view width. mapCols is shifted by 8 to match viewWidthFixed's units.
            int skyOffset = (width = skyImage.getWidth()) * scrollX / ((mapCols << 8) - viewWidthFixed);
            int unusedY = 0;
            int shift;
            int skyY;
            // skyParallax is a factor in 256ths. The sky is only visible while shift is negative,
            // because skyY + height equals -shift. Past its own height it is parked one pixel
            // above the screen. With skyParallax 128 and scrollY -200, shift is -100 and skyY =
            // 100 - height.
            if ((shift = scrollY * skyParallax >> 8) >= -skyImage.getHeight()) {
                skyY = -shift - skyImage.getHeight();
            } else {
                skyY = -skyImage.getHeight() - 1;
            }
            if (skyY + skyImage.getHeight() > 0) {
                graphics.drawImage(skyImage, -skyOffset, skyY, 20);
                for (int tileX = -skyOffset + skyImage.getWidth(); tileX < screenWidth; tileX += skyImage.getWidth()) {
                    graphics.drawImage(skyImage, tileX, skyY, 20);
                }
            }
        }
        if (multiMode == 0 && !altHud) {
            int iconFrame = 7;
            if (playerKind != 0) {
                iconFrame = 17;
            }
            int iconX = frameValue(hudFrames, iconFrame, 2);
            int rowHeight;
            int rowY = (rowHeight = frameValue(hudLayout, 10, 3)) * 2 >> 1;
            drawFrame(graphics, hudImages, hudFrames, iconX, rowY, iconFrame, 3);
            int livesVisible = 1;
            // While playerTimer is non-negative, the lives count is hidden for 249 of every 500
            // ticks (remainders 251-499).
            if (playerTimer >= 0 && playerTimer % 500 > 250) {
                livesVisible = 0;
            }
            if (livesVisible != 0) {
                drawNumber(graphics, new StringBuffer().append("").append(lives).toString(), iconX << 1, rowY - (rowHeight >> 1));
            }
            int barLeft = (iconX << 1) + numberWidth("0");
            String countText = new StringBuffer().append("").append(collected).toString();
            String requiredText = new StringBuffer().append("/").append(required).toString();
            // Room is always kept for "00/00", so the layout does not shift as counts change.
            // Wider counts extend past this space.
            int counterWidth = numberWidth("00/00");
            int countWidth = numberWidth(countText);
            int counterX = screenWidth - counterWidth - (counterWidth >> 3);
            drawNumber(graphics, countText, counterX, rowY - (rowHeight >> 1));
            drawNumber(graphics, requiredText, counterX + countWidth, rowY - (rowHeight >> 1));
            int barRight;
            int barSpace;
            // The bar gets three quarters of the space between the lives number and the counter,
            // centred in it. With barLeft 40 and barRight 200, barWidth = 160 - 40 = 120 and barX
            // = 60.
            int barWidth = (barSpace = (barRight = screenWidth - counterWidth - (counterWidth >> 3)) - barLeft) - (barSpace >> 2);
            int barX = barLeft + (barRight - barLeft >> 1) - (barWidth >> 1);
            int fillWidth = barWidth;
            // Any change in the count restarts the 6-step flash. The glow is only restarted once
            // barGlow has fallen below 1.
            if (collected != lastCollected) {
                barFlash = 6;
            }
            if (collected == required && barGlow < 1) {
                barGlow = 3;
            }
            // With required at 0, the bar is drawn full.
            if (required > 0) {
                fillWidth = barWidth * collected / required;
            }
            int barHeight = frameValue(hudFrames, 2, 3);
            if (playerKind != 0) {
                drawBarAlt(graphics, barX, rowY - (barHeight >> 1), barWidth, fillWidth, barFlash, barGlow);
            } else {
                drawBarNormal(graphics, barX, rowY - (barHeight >> 1), barWidth, fillWidth, barFlash, barGlow);
            }
            lastCollected = collected;
        } else {
            int gaugeSpace;
            int gaugeWidth;
            // Two gauges share the width left of 1.5 status panels, minus a sixteenth. With
            // screenWidth 240 and a 40-pixel panel: gaugeSpace 180, gaugeWidth 169, halfWidth 84,
            // and the right gauge starts at 95.
            int halfWidth = (gaugeWidth = (gaugeSpace = screenWidth - (statusPanel.getWidth() + (statusPanel.getWidth() >> 1))) - (gaugeSpace >> 4)) >> 1;
            drawSideGauge(graphics, 0, halfWidth, 0);
            drawSideGauge(graphics, gaugeSpace - halfWidth - 1, halfWidth, 1);
        }
        int rowHeight = frameValue(hudLayout, 10, 3);
        int menuX = 0;
        int menuY = 0;
        int menuTouchW = 0;
        int menuTouchH = 0;
        if (touchEnabled && !mapOpen) {
            int menuW = frameValue(buttonFrames, 1, 2);
            int menuH = frameValue(buttonFrames, 1, 3);
            int centerX = (menuW >> 1) + (menuW >> 2);
            int centerY = screenHeight - ((menuH >> 1) + (menuH >> 2));
            menuX = centerX;
            menuY = centerY;
            drawFrame(graphics, buttonImages, buttonFrames, centerX, centerY, 1, 3);
            // The menu touch area here is twice the button size, while paintGame tests 1.5x.
            int touchW = menuW << 1;
            int touchH = menuH << 1;
            menuTouchW = touchW;
            menuTouchH = touchH;
        }
        // Once the goal is met, the hint blinks. blinkCounter cycles 0-7 and the hint shows on
        // 4-7.
        if (!mapOpen && !dialogOpen && (multiMode == 0 && collected >= required || multiMode != 0 && collected + partnerCollected >= required)) {
            if (blinkCounter % 8 > 3) {
                int hintW = frameValue(buttonFrames, 0, 2);
                int hintH = frameValue(buttonFrames, 0, 3);
                int hintX = screenWidth - (hintW >> 1) - (hintW >> 2);
                int touchH = frameValue(hudFrames, 6, 3) * 3 / 2;
                int buttonH = frameValue(hudFrames, 6, 3);
                int buttonTop;
                int hintY = (buttonTop = screenHeight - 1 - buttonH - (buttonH - touchH >> 1) - (buttonH >> 2)) - (buttonH >> 1) - (buttonH >> 2) - (hintH >> 1);
                drawFrame(graphics, buttonImages, buttonFrames, hintX, hintY, 0, 3);
            }
            blinkCounter++;
            if (blinkCounter > 7) {
                blinkCounter = 0;
            }
        }
        if (arrowImages != null && arrowImages[1] != null) {
            int bottom = screenHeight;
            int top = rowHeight * 3 >> 1;
            if (multiMode != 0 || altHud) {
                top = rowHeight * 2 + (rowHeight >> 1);
            }
            int areaHeight = bottom - top;
            graphics.setColor(0);
            // The scroll arrows only draw and take input on difficulty 2 with no dialog, while
            // dragging, or while the bounce has not settled.
            if (difficulty == 2 && !dialogOpen || dragging || arrowBounce != arrowBounceRest) {
                scrollTime = (int) (scrollTime + frameMillis);
                int scrolled = 0;
                int tapped = 0;
                try {
                    int upH = frameValue(arrowFrames, 10, 3);
                    int unusedOffset = 0;
                    int upDx = 0 * arrowBounce;
                    int upDy = -1 * arrowBounce;
                    int upPush = 0;
                    // arrowPushed indexes are 0 up, 1 left, 2 right, 3 down. A push nudges that
                    // arrow 2 pixels outward for one frame and is then cleared.
                    if (arrowPushed[0] > 0) {
                        upPush = 2;
                        arrowPushed[0] = 0;
                    }
                    drawFrame(graphics, arrowImages, arrowFrames, (screenWidth >> 1) + upDx, top + upH + upDy - upPush, 10, 3);
                    // Top and bottom scroll zones are four arrow heights deep, capped at a quarter
                    // of the screen. A 20-pixel arrow on a 320-pixel screen gives 80, the cap.
                    int edge = upH << 2;
                    int maxEdge = screenHeight >> 2;
                    if (edge > maxEdge) {
                        edge = maxEdge;
                    }
                    if (!mapOpen) {
                        if (isPointerIn(0, 0, screenWidth, top + edge) && !dialogOpen) {
                            pendingAction = 50;
                            performAction(50);
                            actionPending = true;
                            // scrollCount only counts arrow scrolls made while not dragging.
                            if (!dragging) {
                                scrollCount++;
                            }
                            scrolled = 1;
                        }
                        if (isTapIn(0, 0, screenWidth, top + edge) && !dialogOpen) {
                            tapped = 1;
                        }
                    }
                    int downW = frameValue(arrowFrames, 9, 2);
                    int downH = frameValue(arrowFrames, 9, 3);
                    int downDx = 0 * arrowBounce;
                    int downDy = 1 * arrowBounce;
                    int downPush = 0;
                    if (arrowPushed[3] > 0) {
                        downPush = 2;
                        arrowPushed[3] = 0;
                    }
                    drawFrame(graphics, arrowImages, arrowFrames, (screenWidth >> 1) + downDx, bottom - downH + downDy + downPush, 9, 3);
                    if (!mapOpen) {
                        if (isPointerIn(0, bottom - edge, screenWidth, edge) && !dialogOpen) {
                            pendingAction = 56;
                            performAction(56);
                            actionPending = true;
                            if (!dragging) {
                                scrollCount++;
                            }
                            scrolled = 1;
                        }
                        if (isTapIn(0, bottom - edge, screenWidth, edge) && !dialogOpen) {
                            tapped = 1;
                        }
                    }
                    // The side zones are four down-arrow widths wide and span the height between
                    // the top and bottom zones.
                    int sideEdge = downW << 2;
                    int leftW = frameValue(arrowFrames, 8, 2);
                    int leftDx = -1 * arrowBounce;
                    int leftDy = 0 * arrowBounce;
                    int leftPush = 0;
                    if (arrowPushed[1] > 0) {
                        leftPush = 2;
                        arrowPushed[1] = 0;
                    }
                    drawFrame(graphics, arrowImages, arrowFrames, leftW + leftDx - leftPush, top + (areaHeight >> 1) + leftDy, 8, 3);
                    if (!mapOpen) {
                        if (isPointerIn(0, top + edge, sideEdge, bottom - edge - (top + edge)) && !dialogOpen) {
                            pendingAction = 52;
                            performAction(52);
                            actionPending = true;
                            if (!dragging) {
                                scrollCount++;
                            }
                            scrolled = 1;
                        }
                        if (isTapIn(0, top + edge, sideEdge, bottom - edge - (top + edge)) && !dialogOpen) {
                            tapped = 1;
                        }
                    }
                    int rightW = frameValue(arrowFrames, 7, 2);
                    int rightDx = 1 * arrowBounce;
                    int rightDy = 0 * arrowBounce;
                    int rightPush = 0;
                    if (arrowPushed[2] > 0) {
                        rightPush = 2;
                        arrowPushed[2] = 0;
                    }
                    drawFrame(graphics, arrowImages, arrowFrames, screenWidth - rightW + rightDx + rightPush, top + (areaHeight >> 1) + rightDy, 7, 3);
                    if (!mapOpen) {
                        if (isPointerIn(screenWidth - sideEdge, top + edge, sideEdge, bottom - edge - (top + edge)) && !dialogOpen) {
                            pendingAction = 54;
                            performAction(54);
                            actionPending = true;
                            if (!dragging) {
                                scrollCount++;
                            }
                            scrolled = 1;
                        }
                        if (isTapIn(screenWidth - sideEdge, top + edge, sideEdge, bottom - edge - (top + edge)) && !dialogOpen) {
                            tapped = 1;
                        }
                    }
                    // A menu tap only counts when no arrow zone was pressed or tapped this frame,
                    // because the zones can overlap the menu button.
                    if (scrolled == 0 && !dialogOpen && tapped == 0 && isTapIn(menuX - (menuTouchW >> 1), menuY - (menuTouchH >> 1), menuTouchW, menuTouchH) && !dialogOpen) {
                        pendingAction = 42;
                        performAction(42);
                        actionPending = true;
                    }
                } catch (Exception e1) {}
            }
        }
        if (multiMode != 0 && statusPanel != null) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // Anchor 24 is TOP | RIGHT, so the panel hangs from the top-right corner.
            graphics.drawImage(statusPanel, screenWidth - 1, 1, 24);
        }
    }

    /**
     * Draws a framed bar from start cap, tiled middle and end cap, then the fill from the fill
     * frames under a clip of fillWidth. The caller's clip is restored at the end.
     */
    private void drawBar(Graphics graphics, int x, int y, int width, int fillWidth, int fillFrame, int fillStartFrame, int fillEndFrame, int flashFrame, int glowFrame, int flash,
            int glow) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int barHeight = frameValue(hudFrames, 2, 3);
        graphics.setClip(x, y, width, barHeight);
        int endX = x + width - frameValue(hudFrames, 1, 2);
        int frameX = x;
        int startWidth = frameValue(hudFrames, 0, 2);
        drawFrame(graphics, hudImages, hudFrames, frameX, y, 0, 20);
        int middleX = frameX + startWidth;
        int middleWidth = frameValue(hudFrames, 2, 2);
        graphics.setClip(middleX, y, endX - middleX, barHeight);
        for (; middleX < endX; middleX += middleWidth) {
            drawFrame(graphics, hudImages, hudFrames, middleX, y, 2, 20);
        }
        graphics.setClip(x, y, width, barHeight);
        drawFrame(graphics, hudImages, hudFrames, endX, y, 1, 20);
        int fillX = x;
        int fillStartWidth = frameValue(hudFrames, fillStartFrame, 2);
        int visibleFill = fillWidth;
        // The start and middle of the fill stop at the end cap. The end fill piece only shows once
        // fillWidth reaches past endX - x.
        if (x + visibleFill > endX) {
            visibleFill = endX - x;
        }
        graphics.setClip(x, y, visibleFill, barHeight);
        drawFrame(graphics, hudImages, hudFrames, fillX, y, fillStartFrame, 20);
        int fillTileWidth = frameValue(hudFrames, fillFrame, 2);
        for (int tileX = fillX + fillStartWidth; tileX < endX; tileX += fillTileWidth) {
            drawFrame(graphics, hudImages, hudFrames, tileX, y, fillFrame, 20);
        }
        graphics.setClip(x, y, fillWidth, barHeight);
        drawFrame(graphics, hudImages, hudFrames, endX, y, fillEndFrame, 20);
        int flashImage = frameValue(hudFrames, flashFrame, 6);
        if (hudImages[flashImage] != null && flash > 0) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // As flash counts down from 6, flashFrame + 0, 1, 2 is drawn, repeating: 6→0, 5→1,
            // 4→2, 3→0.
            int flashStep = 2 - (flash - 1) % 3;
            drawFrame(graphics, hudImages, hudFrames, x + fillWidth, y + (barHeight >> 1), flashFrame + flashStep, 3);
        }
        if (iconFrames != null) {
            int glowImage = frameValue(iconFrames, glowFrame, 6);
            if (glow > 0 && iconImages != null && iconImages[glowImage] != null) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // glow 3, 2, 1 selects glowFrame + 0, 1, 2. glow is expected to stay within 1-3.
                drawFrame(graphics, iconImages, iconFrames, x + (width >> 1), y + (barHeight >> 1), glowFrame + (2 - (glow - 1)), 3);
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void drawBarNormal(Graphics graphics, int x, int y, int width, int fillWidth, int flash, int glow) {
        // Frame numbers for the normal bar set: fill tile, fill start, fill end, flash and glow.
        drawBar(graphics, x, y, width, fillWidth, 5, 4, 3, 8, 0, flash, glow);
    }

    private void drawBarAlt(Graphics graphics, int x, int y, int width, int fillWidth, int flash, int glow) {
        // Same layout as the normal bar, using the alternate frame set.
        drawBar(graphics, x, y, width, fillWidth, 20, 19, 18, 21, 3, flash, glow);
    }

    /**
     * While the briefing is shown it fills the whole frame and returns true, so paintGame draws
     * nothing else. A tap anywhere fires action 53.
     */
    final boolean drawBriefing(Graphics graphics) {
        if (!briefingShown) {
            return false;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (briefingImage != null) {
            // Anchor 3 is HCENTER | VCENTER, so the image is centred on the screen.
            graphics.drawImage(briefingImage, screenWidth >> 1, screenHeight >> 1, 3);
        } else {
            graphics.setColor(14923371);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        int textX = screenWidth - storyText.width >> 1;
        // If levelIndex has no stage name, the exception skips only the title and its underline.
        try {
            String title = stageNames[0][levelIndex];
            font.drawString(graphics, title, screenWidth >> 1, 0 + (font.getHeight() * 3 >> 1), 3);
            int stringWidth = font.stringWidth(title);
            graphics.setColor(3348994);
            graphics.fillRect((screenWidth >> 1) - (stringWidth >> 1),
                    0 + (font.getHeight() * 3 >> 1) + (font.getHeight() >> 1) + (font.getHeight() >> 2) + 2, stringWidth, 1);
        } catch (Exception e1) {}
        storyText.draw(graphics, textX, 0 + font.getHeight() * 3, screenWidth, screenHeight - (screenHeight >> 3) - font.getHeight() * 3);
        storyText.drawIndicator(graphics, -1, 2);
        if (isTapIn(0, 0, screenWidth, screenHeight)) {
            GameCanvas canvas = GameCanvas.instance;
            pendingAction = 53;
            canvas.performAction(53);
            actionPending = true;
            clearPointer();
        }
        return true;
    }

    /**
     * progress runs 0-100 and moves every layer left by a share of its own shift. The sun moves up
     * to half its width, the hills up to half the screen.
     */
    private void drawLoading(Graphics graphics) {
        graphics.setColor(14724450);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // The ground sits at 9/16 of the screen height but is pushed lower if the sun, cloud and
        // object frames would not fit above it.
        int groundY = (screenHeight >> 1) + (screenHeight >> 4);
        if (loadingFrames != null && loadingImages != null) {
            int minGroundY = frameValue(loadingFrames, 6, 3) + frameValue(loadingFrames, 5, 3) + (frameValue(loadingFrames, 0, 3) + frameValue(loadingFrames, 2, 3) >> 1);
            if (groundY < minGroundY) {
                groundY = minGroundY;
            }
            int cloudLimit = groundY - frameValue(loadingFrames, 0, 3) - frameValue(loadingFrames, 6, 3);
            int skySpace = groundY - minGroundY;
            graphics.setColor(0);
            graphics.fillRect(0, groundY, screenWidth, 2);
            int unusedX = 0;
            int runnerImage = 0 + runnerFrame;
            int runnerWidth = frameValue(loadingFrames, runnerImage, 2);
            int unusedY = 0;
            int runnerRange = screenWidth - runnerWidth;
            int sunW = frameValue(loadingFrames, 5, 2);
            int sunH = frameValue(loadingFrames, 5, 3);
            int sunShiftW = sunW;
            int sunHeight = sunH;
            int sunX = screenWidth - (screenWidth >> 2);
            int unusedSunY = 0;
            int sunY = (sunH >> 1) + (skySpace >> 3);
            drawFrame(graphics, loadingImages, loadingFrames, sunX - (sunShiftW >> 1) * progress / 100, sunY, 5, 3);
            int hillShift = screenWidth >> 1;
            int hillH = frameValue(loadingFrames, 3, 3);
            int hillX = screenWidth - (screenWidth >> 1) + hillOffsets[0];
            drawFrame(graphics, loadingImages, loadingFrames, hillX - hillShift * progress / 100, groundY - hillH, 3, 20);
            int hill2Shift = screenWidth >> 1;
            int hill2H = frameValue(loadingFrames, 4, 3);
            int hill2X = (screenWidth >> 2) + hillOffsets[1];
            drawFrame(graphics, loadingImages, loadingFrames, hill2X - hill2Shift * progress / 100, groundY - hill2H, 4, 20);
            int cloudW = frameValue(loadingFrames, 6, 2);
            int cloudH = frameValue(loadingFrames, 6, 3);
            int cloudShift = cloudW >> 2 << 1;
            int cloudX = sunX + cloudOffsetsX[0];
            int cloudY;
            // The big cloud never drops below cloudLimit, so it stays clear of the ground objects.
            if ((cloudY = sunY + sunHeight + (cloudH >> 3) + cloudOffsetsY[0]) > cloudLimit) {
                cloudY = cloudLimit;
            }
            drawFrame(graphics, loadingImages, loadingFrames, cloudX - cloudShift * progress / 100, cloudY, 6, 3);
            int smallCloudW;
            int smallCloudShift = smallCloudW = frameValue(loadingFrames, 8, 2);
            int smallCloudX = sunX - (sunX >> 1) + cloudOffsetsX[1];
            int smallCloudY = (sunY >> 1) + cloudOffsetsY[1];
            drawFrame(graphics, loadingImages, loadingFrames, smallCloudX - smallCloudShift * progress / 100, smallCloudY, 8, 3);
            if (extraCloud != 0) {
                int extraW = frameValue(loadingFrames, 8, 2);
                int extraH = frameValue(loadingFrames, 8, 3);
                int extraShift = extraW << 1;
                int extraX = (screenWidth >> 2) + cloudOffsetsX[2];
                int extraY = sunY + (extraH + (extraH >> 2)) + cloudOffsetsY[2];
                drawFrame(graphics, loadingImages, loadingFrames, extraX - extraShift * progress / 100, extraY, 8, 3);
            }
            int farShift = screenWidth >> 1;
            int farH = frameValue(loadingFrames, 2, 3);
            int farX = screenWidth + hillOffsets[2];
            int farY = groundY - farH;
            if (farObjectShown != 0) {
                drawFrame(graphics, loadingImages, loadingFrames, farX - farShift * progress / 100, farY, 2, 20);
            }
            int runnerHeight = frameValue(loadingFrames, runnerImage, 3);
            // The runner crosses from 0 to screenWidth minus its width. At progress 50 on a
            // 240-pixel screen with a 20-pixel runner, runnerX is 110.
            runnerX = runnerRange * progress / 100;
            drawFrame(graphics, loadingImages, loadingFrames, runnerX, groundY - runnerHeight, 0 + runnerFrame, 20);
            // The runner alternates between frames 0 and 1 on each paint.
            runnerFrame++;
            if (runnerFrame > 1) {
                runnerFrame = 0;
            }
        }
        int percentY = groundY + (screenHeight - groundY >> 1);
        int titleY = groundY + (screenHeight - groundY >> 1) + (font.getHeight() * 3 >> 1);
        // Without loading images, both texts move to sit just around the ground line.
        if (loadingFrames == null || loadingImages == null) {
            percentY = groundY - font.getHeight();
            titleY = groundY + font.getHeight();
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        font.drawString(graphics, new StringBuffer().append(menuLabels[1][0]).append(progress).append(menuLabels[1][1]).toString(), screenWidth >> 1, percentY, 3);
        try {
            if (multiMode == 0) {
                font.drawString(graphics, stageNames[0][levelIndex], screenWidth >> 1, titleY, 3);
            }
        } catch (Exception e1) {}
        // The level number is shown 1-based in the top-right corner.
        font.drawString(graphics, new StringBuffer().append(menuLabels[0][0]).append(levelIndex + 1).toString(), screenWidth - 2, 2, 24);
    }
}
