[playlist]
NumberOfEntries=1
File1=http://localhost:8137/radio/jazz/stream.mp3
Title1=Mivorio Jazz
Length1=-1
Version=2
