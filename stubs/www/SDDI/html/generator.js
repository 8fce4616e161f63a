// Stand-in for the remote site's generator script: its first quoted folder name is where the files lie.
var folder = "data";
