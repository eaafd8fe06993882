#!/bin/sh
# Stand-in for the device's boot-mode switch: records the mode of the next boot in /tmp/boot_mode.
echo "$1" > /tmp/boot_mode
