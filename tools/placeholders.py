#!/usr/bin/env python3
"""Writes the blank placeholder art and sound: a fully transparent PNG for every image the game
opens, and a silent MIDI tune for every tune and sound.

The game ships no real art. Each placeholder is as big as the code cuts it: frame width x frame
height, times the number of frames the code uses, laid out in one row. ART lists them as
"path  frame-width  frame-height  frames"; run this script from anywhere to rewrite
src/main/resources. Images the code draws whole have one frame of a size chosen here.
"""
import os, struct, zlib

ART = """
/menu2_lower_strip.png 80 64 1
/menu2_upper_strip.png 80 320 1
/menu2_item_1.png 24 24 1
/menulogo.png 160 80 1
/BUTTONS.png 16 20 3
/speaker.png 32 32 1
/FS3_mainfont.png 8 8 1
/eabig_screenlogo.png 120 60 1
/fs3_fifalogo.png 160 40 1
/fs3_fifalogo_fr.png 160 40 1
/0_0.png 32 32 1
/0_1.png 32 32 14
/0_2.png 32 32 1
/0_3.png 32 32 15
/0_4.png 32 32 16
/0_5.png 32 32 10
/1_0.png 32 32 1
/1_1.png 32 32 1
/1_2.png 32 32 1
/1_3.png 32 32 1
/1_4.png 32 32 14
/1_5.png 32 32 1
/1_6.png 32 32 1
/1_7.png 32 32 1
/1_8.png 32 32 1
/1_9.png 32 32 1
/2_0.png 32 32 10
/2_1.png 32 32 1
/2_2.png 32 32 1
/2_3.png 32 32 1
/2_4.png 32 32 1
/2_5.png 32 32 1
/2_6.png 32 32 2
/FS3_WallinterceptreticuleXY16.png 16 16 2
/FS3_Walltargetzones_XY18.png 18 18 4
/FS3_Walltargetzones_XY24.png 24 24 6
/FS3_another_brazilsurfX032Y128.png 32 64 1
/FS3_bollardX08Y32.png 8 32 1
/FS3_brazilsurfX032Y128.png 32 64 1
/FS3_cones_0.png 16 32 7
/FS3_graffitidude02X46Y57.png 46 57 1
/FS3_oilpuddleX32Y16.png 32 16 1
/FS3_player02_shadowX28Y09.png 28 9 1
/FS3_starparticle_12px.png 12 11 10
/banner.png 64 24 1
/barrier_32px.png 32 32 1
/beachball.png 24 24 6
/blurryball.png 6 7 4
/body1.png 24 49 3
/body4.png 18 48 3
/body5.png 24 59 3
/body_boss.png 24 62 3
/bossboat.png 32 32 1
/chalky.png 24 3 1
/chopper.png 176 70 1
/crate.png 48 52 1
/fifastreet_3Styleringmarker_X12Y12.png 12 12 1
/fifastreet_cone.png 12 15 1
/fifastreet_difficultymedals.png 16 16 3
/fifastreet_trashcan.png 32 32 1
/fifastreet_trashcan_2.png 16 29 1
/fifastreet_trashcan_3.png 24 34 1
/fs3_JDbottle.png 13 10 1
/fs3_arrowXY12.png 16 16 1
/fs3_bowlingbarrier.png 26 20 1
/fs3_buggy.png 108 71 1
/fs3_canpile.png 20 11 3
/fs3_forklift_main.png 62 82 1
/fs3_forklift_prong.png 34 4 1
/fs3_forklift_prongshadow.png 34 3 1
/fs3_freestylearrow2.png 32 32 1
/fs3_graffitidude_standing.png 21 58 1
/fs3_graffitidude_throwX28Y50.png 28 50 1
/fs3_graffitidudeguide.png 48 80 1
/fs3_isoreticules_X32Y17.png 32 17 4
/fs3_lifebelt.png 24 17 1
/fs3_manhole_X24Y12.png 24 12 1
/fs3_mapicon.png 24 24 3
/fs3_nikeT90ball.png 6 7 4
/fs3_nikeT90ballshadow.png 7 3 1
/fs3_pendulumtyre.png 32 31 1
/fs3_pipefunnels_X20Y22.png 20 22 1
/fs3_player_3StyleRTW_X39Y54.png 39 54 4
/fs3_player_3Stylechest_X37Y57.png 37 57 4
/fs3_player_3Stylefoot_X33Y55.png 33 55 4
/fs3_player_3Stylehead_X28Y59.png 28 59 4
/fs3_player_3Styleknee_X35Y57.png 35 57 4
/fs3_player_3Styleneck_X35Y52.png 35 52 4
/fs3_player_3Styletrapflick_X43Y59.png 43 59 4
/fs3_player_ballstand.png 21 53 3
/fs3_player_keepyupright.png 55 53 4
/fs3_player_leadinframes_X36Y57.png 36 57 6
/fs3_player_lose_X24Y58.png 24 58 2
/fs3_player_winX21Y68.png 21 68 3
/fs3_plspr03_180flickleftrightX48Y55.png 48 55 11
/fs3_plspr03_3Styletwist2_X27Y57.png 27 57 4
/fs3_plspr03_Wallkick_X29Y58.png 29 58 4
/fs3_plspr03_Wallslidekick_X54Y48.png 54 48 4
/fs3_plspr03_coneimpactdown_X34Y59.png 34 59 3
/fs3_plspr03_coneimpactup_X33Y51.png 33 51 3
/fs3_plspr03_conejumpdownX49Y51.png 49 51 4
/fs3_plspr03_conejumpupX49Y58.png 49 58 4
/fs3_plspr03_kickdown_X33Y67.png 33 67 7
/fs3_plspr03_kickdownleft_X36Y63.png 36 63 7
/fs3_plspr03_kickdownright_X41Y65.png 41 65 7
/fs3_plspr03_kickleft_X47Y56.png 47 56 7
/fs3_plspr03_kickright_X46Y61.png 46 61 7
/fs3_plspr03_kickup_X33Y65.png 33 65 7
/fs3_plspr03_kickupleft_X40Y60.png 40 60 7
/fs3_plspr03_kickupright_X37Y65.png 37 65 7
/fs3_plspr03_marseillerightX46Y59.png 46 59 11
/fs3_plspr03_shotupXY58.png 58 58 4
/fs3_plspr03_sidestep_X25Y54.png 25 54 6
/fs3_plspr03_stepoverdown_X35Y54.png 35 54 11
/fs3_plspr03_stepoverup_X35Y58.png 35 58 11
/fs3_plspr03_walljump_X37Y70.png 37 70 14
/fs3_plus5secs.png 32 16 4
/fs3_scorefont_X13Y17.png 13 17 1
/fs3_seabird_X18Y12.png 18 12 2
/fs3_securityguard.png 16 54 3
/fs3_spr03_rundownV2.png 18 58 12
/fs3_spr03_runleftV2_X47Y54.png 47 54 12
/fs3_spr03_runupV2.png 18 58 12
/fs3_statstar12px.png 12 12 1
/fs3_taxi.png 140 56 1
/fs3_tileableraggedbar.png 8 6 1
/fs3_timerfont_X13Y17.png 13 17 1
/fs3_tparrow.png 24 20 1
/fs3_wallmudsplat.png 32 32 1
/fs3_welderframes_X32Y51.png 32 51 1
/head1.png 5 9 5
/head3.png 7 8 5
/hoop.png 32 31 1
/isoreticule.png 9 5 3
/jaws.png 29 22 1
/large_target1.png 32 32 1
/large_target1b.png 46 33 1
/large_target1c.png 24 32 1
/large_target2.png 48 48 1
/large_target2b.png 48 43 1
/large_target3.png 32 53 1
/large_target3b.png 32 50 1
/large_target3c.png 32 48 1
/numbers.png 7 10 1
/padlock.png 13 16 1
/pothole.png 16 11 1
/ramp.png 32 18 1
/reticule.png 6 6 1
/speech.png 24 24 1
/swb_explosion_X14Y14.png 14 14 8
/tail.png 64 41 1
/tca_target_1.png 33 39 1
/tca_target_1c.png 30 51 1
/trophies.png 60 32 1
/truck.png 175 116 1
"""

def png(path, w, h):
    raw = b"".join(b"\0" + b"\0" * (w * 4) for _ in range(h))
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    data = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0)) \
        + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b"")
    with open(path, "wb") as f:
        f.write(data)

SOUNDS = ["/music.mid"] + ["/sound0_%d.mid" % i for i in range(5)]

def midi(path):
    track = b"\x00\xff\x51\x03\x07\xa1\x20" + b"\x83\x00\xff\x2f\x00"  # tempo, one bar of rest, end
    data = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track
    with open(path, "wb") as f:
        f.write(data)

def main():
    root = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
    for line in ART.strip().splitlines():
        name, w, h, frames = line.split()
        png(os.path.join(root, name.lstrip("/")), int(w) * int(frames), int(h))
    for name in SOUNDS:
        midi(os.path.join(root, name.lstrip("/")))

if __name__ == "__main__":
    main()
