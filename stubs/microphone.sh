#!/usr/bin/env bash
# Stand-in for a microphone: a PulseAudio null sink named "mic" whose monitor is the default capture source,
# so that Java Sound's default capture line records whatever is played into it (paplay -d mic speech.wav).
# Needs Debian's pulseaudio, pulseaudio-utils and libasound2-plugins. Does nothing when PulseAudio already runs.
pulseaudio --check 2>/dev/null && exit 0
pulseaudio --daemonize=yes --exit-idle-time=-1 -n --load=module-native-protocol-unix --load="module-null-sink sink_name=mic"
for i in $(seq 50); do pactl info >/dev/null 2>&1 && break; sleep 0.1; done
pactl set-default-source mic.monitor
