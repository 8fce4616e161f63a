// Stand-in for the remote site's content script: one quoted file name per line.
var files = [
"M7_57.grb",
"M9_00.grb",
"M6_30.grb"
];
