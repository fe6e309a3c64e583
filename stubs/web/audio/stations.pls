[playlist]
NumberOfEntries=2
File1=http://localhost:8137/audio/live/one
Title1=Station One
Length1=-1
File2=http://localhost:8137/audio/live/two
Length2=-1
Version=2
