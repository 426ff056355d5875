/*
 * Note node (id 1) storing a natural pitch and a separate accidental, plus a duration, dots, and
 * tie, visibility and changed flags. The static helpers read a note name. letterToPitch takes the
 * first character as a pitch class, countAccidentals sums '+' and '-' after it, and hasStar looks
 * for '*' after it. setPitchData splits a chromatic pitch into a natural pitch and an accidental,
 * and getSoundingPitch adds them back together.
 */
package app.chart;

public class Note extends Node
{
  private int accidental = 0;
  private boolean visible = true;
  private boolean tied = false;
  private int dots = 0;
  private int duration = 0;
  private int beat = 0;
  private int offset = 0;
  private int pitch = -1;
  private boolean changed = false;

  public Note(Node parent)
  {
    super(parent);
    this.dots = 0;
    setId(1);
  }

  public static int letterToPitch(String name)
  {
    int i = 0;
    // An empty name, and any first character not listed below (including 'C'), yields 0.
    if (name.length() > 0)
    {
      switch (name.charAt(0))
      {
      case 'A':
        i = 9;
        break;
      case 'B':
        i = 11;
        break;
      case 'D':
        i = 2;
        break;
      case 'E':
        i = 4;
        break;
      case 'F':
        i = 5;
        break;
      case 'G':
        i = 7;
        break;
      default:
        break;
      }
    }
    return i;
  }

  public static int countAccidentals(String name)
  {
    int i = 0;
    if (name.length() > 0)
    {
      // Scanning starts at index 1 so the letter is skipped; 'F+-+' counts to 1.
      for (int j = 1; j < name.length(); j++)
      {
        char c = name.charAt(j);
        if (c == '+')
          i++;
        if (c == '-')
          i--;
      }
    }
    return i;
  }

  public static boolean hasStar(String name)
  {
    for (int k = 1; k < name.length(); k++)
    {
      if (name.charAt(k) == '*')
        return true;
    }
    return false;
  }

  public static int pitchToDegree(int pitch)
  {
    int i = 6;
    // Maps a pitch class to a degree from 0 to 6. Classes 10 and 11 keep the initial 6, and 0 and
    // 1 fall to the default 0. abs makes -2 act like 2, so both 62 and -2 give 1.
    switch (Math.abs(pitch) % 12)
    {
    case 2:
      i = 1;
      break;
    case 3:
    case 4:
      i = 2;
      break;
    case 5:
    case 6:
      i = 3;
      break;
    case 7:
    case 8:
      i = 4;
      break;
    case 9:
      i = 5;
      break;
    case 10:
    case 11:
      break;
    default:
      i = 0;
      break;
    }
    return i;
  }

  public void copyFrom(Note other)
  {
    // The changed flag and the inherited id, links and position are not copied.
    this.duration = other.duration;
    this.beat = other.beat;
    this.offset = other.offset;
    this.pitch = other.pitch;
    this.accidental = other.accidental;
    this.visible = other.visible;
    this.dots = other.dots;
    this.tied = other.tied;
  }

  // Marks a note whose pitch was edited.
  public void setChanged(boolean changed)
  {
    this.changed = changed;
  }

  public void setTied(boolean tied)
  {
    this.tied = tied;
  }

  public void setVisible(boolean visible)
  {
    this.visible = visible;
  }

  public int getSoundingPitch()
  {
    // Pitch 62 with accidental -1 sounds as 61.
    return this.pitch + this.accidental;
  }

  public int getOctave(int pitch)
  {
    // Uses the argument, not the stored pitch; 60 / 12 gives 5.
    return pitch / 12;
  }

  public int getPitch()
  {
    return this.pitch;
  }

  public void setPitch(int pitch)
  {
    this.pitch = pitch;
  }

  public int getWhole()
  {
    // Duration is split at 1000: 1002 gives 1 here and 2 from getFraction.
    return this.duration / 1000;
  }

  public void setDuration(int duration)
  {
    this.duration = duration;
  }

  public int getFraction()
  {
    return this.duration % 1000;
  }

  public void setAccidental(int accidental)
  {
    this.accidental = accidental;
  }

  public int getDuration()
  {
    return this.duration;
  }

  public void setDots(int dots)
  {
    this.dots = dots;
  }

  public int getAccidental()
  {
    return this.accidental;
  }

  public int getDots()
  {
    return this.dots;
  }

  public boolean isShown()
  {
    // A tied note counts as shown even when visible is false.
    if (this.tied)
      return true;
    return this.visible;
  }

  public boolean isTied()
  {
    return this.tied;
  }

  // Spells the pitch class with a sharp when keyOffset >= 0, otherwise with a flat.
  public void setPitchData(int pitch, boolean updateAccidental, int keyOffset)
  {
    int i;
    int j;
    int pitchClass = pitch % 12;
    int octaveBase = pitch - pitchClass;
    // Example: 61 with keyOffset 0 has class 1 on base 60 and is stored as pitch 60 with
    // accidental +1. With keyOffset -1 it becomes pitch 62 with accidental -1.
    if (keyOffset >= 0)
    {
      switch (pitchClass)
      {
      case 1:
        i = 1;
        j = 0;
        break;
      case 2:
        i = 0;
        j = 2;
        break;
      case 3:
        i = 1;
        j = 2;
        break;
      case 4:
        i = 0;
        j = 4;
        break;
      case 5:
        i = 0;
        j = 5;
        break;
      case 6:
        i = 1;
        j = 5;
        break;
      case 7:
        i = 0;
        j = 7;
        break;
      case 8:
        i = 1;
        j = 7;
        break;
      case 9:
        i = 0;
        j = 9;
        break;
      case 10:
        i = 1;
        j = 9;
        break;
      case 11:
        i = 0;
        j = 11;
        break;
      default:
        i = 0;
        j = 0;
        break;
      }
    }
    else
    {
      switch (pitchClass)
      {
      default:
        i = 0;
        j = 0;
        break;
      case 11:
        i = 0;
        j = 11;
        break;
      case 10:
        i = -1;
        j = 11;
        break;
      case 9:
        i = 0;
        j = 9;
        break;
      case 8:
        i = -1;
        j = 9;
        break;
      case 7:
        i = 0;
        j = 7;
        break;
      case 6:
        i = -1;
        j = 7;
        break;
      case 5:
        i = 0;
        j = 5;
        break;
      case 4:
        i = 0;
        j = 4;
        break;
      case 3:
        i = -1;
        j = 4;
        break;
      case 2:
        i = 0;
        j = 2;
        break;
      case 1:
        i = -1;
        j = 2;
        break;
      case 0:
        i = 0;
        j = 0;
      }
    }
    // Pitches outside 0 to 127 clear both pitch and accidental, whatever updateAccidental says.
    if ((pitch >= 0) && (pitch <= 127))
    {
      this.pitch = (octaveBase + j);
      // When updateAccidental is false, the previous accidental is kept.
      if (updateAccidental)
        this.accidental = i;
    }
    else
    {
      this.pitch = -1;
      this.accidental = 0;
    }
  }
}
